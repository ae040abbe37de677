/*
 * Carries the user id, product id and developer payload for a purchase, taken once from a mutable
 * Builder at construction. requestUuid may stay null, while the other three are each passed
 * through requireNotEmpty with its own message.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.internal.utils.requireNotEmpty
import java.util.UUID

class PreSavePayload(builder: Builder) {

    /**
     * Lets callers fill the Builder inside a lambda. The default empty lambda leaves every Builder
     * field null.
     */
    constructor(options: Builder.() -> Unit = {}) : this(Builder().apply(options))

    val requestUuid: UUID? = builder.requestUuid
    val userId = builder.userId.requireNotEmpty { "UserId cannot be null or empty" }
    val productId = builder.productId.requireNotEmpty { "Product cannot be null or empty" }
    val developerPayload = builder.developerPayload.requireNotEmpty { "Payload cannot be null or empty" }

    class Builder {

        var requestUuid: UUID? = null
        var userId: String? = null
        var productId: String? = null
        var developerPayload: String? = null

    }

}
