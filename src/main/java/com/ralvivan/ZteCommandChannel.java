package com.ralvivan;

/** The ZTE command table. */
class ZteCommandChannel extends CommandRegistry {
}
