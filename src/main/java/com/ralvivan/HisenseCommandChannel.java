package com.ralvivan;

/** The Hisense command table. */
class HisenseCommandChannel extends CommandRegistry {
}
