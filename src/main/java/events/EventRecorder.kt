/*
 * A marker type with no members.
 */
package events

interface EventRecorder
