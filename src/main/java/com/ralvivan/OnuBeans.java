package com.ralvivan;

public class OnuBeans {
    public enum RegisterState {UNREGISTERED, REGISTERING, SUCCESS, FAILED}

    /** One reading of the zero-config registration. */
    public static class RegisterProgress {
        private final RegisterState state;

        public RegisterProgress(RegisterState state) {
            this.state = state;
        }

        public RegisterState getState() {
            return state;
        }

        @Override
        public String toString() {
            return "RegisterProgress{" + state + '}';
        }
    }

    /** PPPoE link state with the WAN it belongs to. */
    public static class PppoeStateInfo {
        public String wanIndex;
        public String status;
    }
}
