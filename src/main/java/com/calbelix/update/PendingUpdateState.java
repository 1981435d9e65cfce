/*
 * Mutable flag and message that mark an update as waiting.
 */
package com.calbelix.update;

/**
 * 等待更新标记。
 */
class PendingUpdateState {
    boolean pending = false;
    String message = "";
}
