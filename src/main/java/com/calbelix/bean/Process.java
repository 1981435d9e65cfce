package com.calbelix.bean;

/**
 * One line of "toolbox ps -p -P -x -c": USER PID PPID VSIZE RSS CPU PRIO NICE RTPRI SCHED PCY
 * WCHAN PC, the state letter (not in the header), NAME (u:.., s:..).
 */
public class Process {
    public String name;
    public int pid;
    public int uid;
    public int cpu;

    /**
     * @throws IllegalArgumentException for a line that is not a process row, such as the header
     */
    public Process(String psLine) {
        String[] fields = psLine.trim().split("\\s+");
        if (fields.length < 15) {
            throw new IllegalArgumentException("Not a ps line: " + psLine);
        }
        uid = uidOf(fields[0]);
        pid = Integer.parseInt(fields[1]);
        cpu = Integer.parseInt(fields[5]);
        name = fields[14];
    }

    /**
     * "root", "system", ... or "u<user>_a<app>" (app uids start at 10000) or a plain number.
     */
    private static int uidOf(String user) {
        if (user.matches("u\\d+_a\\d+")) {
            int sep = user.indexOf("_a");
            return Integer.parseInt(user.substring(1, sep)) * 100000 + 10000
                    + Integer.parseInt(user.substring(sep + 2));
        }
        switch (user) {
            case "root": return 0;
            case "system": return 1000;
            case "radio": return 1001;
            case "shell": return 2000;
            default: return user.matches("\\d+") ? Integer.parseInt(user) : -1;
        }
    }
}
