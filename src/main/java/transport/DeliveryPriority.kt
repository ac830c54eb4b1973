/*
 * Three delivery priorities, declared as default, very low and highest.
 */
package transport

enum class DeliveryPriority { DEFAULT, VERY_LOW, HIGHEST }
