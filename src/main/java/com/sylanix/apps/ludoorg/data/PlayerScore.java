package com.sylanix.apps.ludoorg.data;

/**
 * The type Player score.
 */
public class PlayerScore {
}
