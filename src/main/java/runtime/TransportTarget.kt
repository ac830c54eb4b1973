/*
 * A backend name, optional extra bytes and a delivery priority; each may be null.
 */
package runtime

import transport.DeliveryPriority

class TransportTarget(val backendName: String?, val extras: ByteArray?, val priority: DeliveryPriority?)
