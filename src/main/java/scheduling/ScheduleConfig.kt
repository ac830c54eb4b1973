/*
 * A delay, a maximum allowed delay and a flag set; each may be null.
 */
package scheduling

data class ScheduleConfig(val delta: Long?, val maxAllowedDelay: Long?, val flags: Set<*>?)
