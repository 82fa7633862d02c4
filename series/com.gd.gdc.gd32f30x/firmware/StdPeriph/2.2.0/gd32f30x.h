/* Placeholder for the GD32F30x firmware library, which can't be had here: it declares only the
 * names that the series' code templates use. */
#ifndef GD32F30X_H
#define GD32F30X_H
#include <stdint.h>

#define BIT(x) ((uint32_t)1U << (x))
#define GPIOA 0U
#define GPIOB 1U
#define GPIOC 2U
#define GPIOD 3U
#define USART0 0U
#define USART1 1U
#define USART2 2U
#define GPIO_MODE_OUT_PP 0x10U
#define GPIO_OSPEED_50MHZ 0x03U

typedef enum { RCU_GPIOA, RCU_GPIOB, RCU_GPIOC, RCU_GPIOD, RCU_USART0, RCU_USART1, RCU_USART2 } rcu_periph_enum;

void rcu_periph_clock_enable(rcu_periph_enum periph);
void gpio_init(uint32_t gpio_periph, uint32_t mode, uint32_t speed, uint32_t pin);
void usart_baudrate_set(uint32_t usart_periph, uint32_t baudval);
void usart_enable(uint32_t usart_periph);

#endif
