/*
 * A marker interface with no members.
 */
package http

interface RequestFactory
