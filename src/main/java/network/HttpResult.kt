/*
 * A response body, which may be null, with its status code.
 */
package network

class HttpResult(val body: String?, val code: Int)
