/* User code: calls the init functions that generation writes into Src/gpio.c and Src/usart.c. */
void LED_init(void);
void USART0_init(void);

int main(void)
{
    LED_init();
    USART0_init();
    for (;;) {
    }
}
