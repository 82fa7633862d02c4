/* ${name} on ${Pins} */
void ${name}_init(void)
{
    rcu_periph_clock_enable(RCU_${name});
    usart_baudrate_set(${name}, ${BaudRate}U);
    usart_enable(${name});
}
