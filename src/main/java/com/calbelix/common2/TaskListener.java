/*
 * Defines a callback that reports progress as a step, a state and a string. Two enums pair each
 * step or state with an int code and turn a code back into its constant.
 */
package com.calbelix.common2;

public interface TaskListener {
	public void onTaskUpdate(TaskStep taskStep, TaskState state, String ex);
	
	/**
	 * Codes do not follow declaration order: SELECT_FORWARD_SERVER (9) sits between 2 and 3, so
	 * ordinal() differs from getCode(), and only the code should be sent or stored.
	 */
	public enum TaskStep {
		ERROR(-1),
		
		CHECK_NETWORK_CONNECTIVITY(0),
		CHECK_SERVER_CONNECTIVITY(1),
		LOAD_FORWARD_SERVER(2),	
		SELECT_FORWARD_SERVER(9),
		LOAD_SERVER_CONFIG(3),	
		CHECK_LAST_VERSION(4),	
		FIND_BEST_INTERFACE(5),
		
		USER_LOGIN(6),
		USER_LOGOUT(7),
		TEST_REPORT(8);
		
		private TaskStep(int code) {
			this.code = code;
		}
		
		private int code = 0;
		
		public int getCode() { 
			return code;
		}
		
		public static TaskStep fromCode(int code) {
			TaskStep taskStep = ERROR;
			// A code with no case, including -1 itself, returns ERROR through the default; for
			// example fromCode(9) gives SELECT_FORWARD_SERVER and fromCode(10) gives ERROR.
			switch (code) {
				case 0: 
					taskStep = CHECK_NETWORK_CONNECTIVITY;
					break;
				case 1: 
					taskStep = CHECK_SERVER_CONNECTIVITY;
					break;
				case 2: 
					taskStep = LOAD_FORWARD_SERVER;
					break;
				case 9: 
					taskStep = SELECT_FORWARD_SERVER;
					break;
				case 3: 
					taskStep = LOAD_SERVER_CONFIG;
					break;
				case 4: 
					taskStep = CHECK_LAST_VERSION;
					break;
				case 5: 
					taskStep = FIND_BEST_INTERFACE;
					break;
				case 6: 
					taskStep = USER_LOGIN;
					break;
				case 7: 
					taskStep = USER_LOGOUT;
					break;
				case 8: 
					taskStep = TEST_REPORT;
					break;
				default: 
					break;
			}
			
			return taskStep;
		}
	}

    public enum TaskState {
        ERROR(-1),
        DOING(0),
        FAILED(1),
        SUCCESS(2);
        
        private TaskState(int code) {
            this.code = code;
        }
        
        private int code = 0;
        
        public int getCode() {
            return code;
        }

        public static TaskState fromCode(int code) {
            TaskState taskState = ERROR;
            // As in TaskStep, -1 and every code outside 0 to 2 fall through to ERROR; fromCode(2)
            // gives SUCCESS.
            switch (code) {
                case 0:
                    taskState = DOING;
                    break;
                case 1:
                    taskState = FAILED;
                    break;
                case 2:
                    taskState = SUCCESS;
                    break;
                default:
                    break;
            }
            return taskState;
        }
    }
}
