/*
 * Declares an empty class named ADS, with no members or behaviour.
 */
package com.tallerex.meditation.utils

class ADS
