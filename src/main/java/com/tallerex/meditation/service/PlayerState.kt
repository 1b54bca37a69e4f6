/*
 * Lifecycle states shared by PlayerService and the entries of MultiplayerService.
 */
package com.tallerex.meditation.service

enum class PlayerState{
    isStopped,
    isLoading,
    isPlaying,
    isPaused,
    isCompleted
}
