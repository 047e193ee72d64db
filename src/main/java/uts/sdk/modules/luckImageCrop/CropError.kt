/*
 * Error holder carrying only a message, which the constructor sets.
 */
package uts.sdk.modules.luckImageCrop

open class CropError {
    lateinit var message: String

    constructor(message: String) {
        this.message = message
    }
}
