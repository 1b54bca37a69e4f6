/*
 * Choices of ad source, including Disable for no ads.
 */
package com.tallerex.meditation

enum class AdProvider {
    Disable,
    Admob,
    Facebook
}
