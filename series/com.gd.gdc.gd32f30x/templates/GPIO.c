/* ${name}: push-pull output on ${Pins} */
void ${name}_init(void)
{
    rcu_periph_clock_enable(RCU_${Port});
    gpio_init(${Port}, GPIO_MODE_OUT_PP, GPIO_OSPEED_50MHZ, BIT(${Pin}));
}
