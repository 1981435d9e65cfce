package com.ralvivan.support.onu.bean;

import com.ralvivan.CommandSpec;

/**
 * One registered ONU command: its id (an OnuCommand2 ordinal), name, attribute bits, reply timeout,
 * and the spec that builds its text and parses its reply. The commands were written against several
 * setter names for the same fields; each name sets the one field.
 */
public class CommandBean {
    private int id;
    private String name;
    private int flags;
    private int timeout;
    private CommandSpec builder;
    private CommandSpec parser;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public void setCommandId(int id) { setId(id); }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setCommandName(String name) { setName(name); }

    public String getDescription() { return name; }

    public int getFlags() { return flags; }

    public void setFlags(int flags) { this.flags = flags; }

    public void setCode(int flags) { setFlags(flags); }

    public void setCommandType(int flags) { setFlags(flags); }

    public void setRequestFlags(int flags) { setFlags(flags); }

    /** Reply timeout in ms; 0 means the session's default. */
    public int getTimeout() { return timeout; }

    public void setTimeout(int timeout) { this.timeout = timeout; }

    public CommandSpec getBuilder() { return builder; }

    public void setBuilder(CommandSpec builder) { this.builder = builder; }

    public void setCommandBuilder(CommandSpec builder) { setBuilder(builder); }

    public void setSpec(CommandSpec builder) { setBuilder(builder); }

    public CommandSpec getParser() { return parser; }

    public void setParser(CommandSpec parser) { this.parser = parser; }

    public void setResponseParser(CommandSpec parser) { setParser(parser); }

    public void setResponseSpec(CommandSpec parser) { setParser(parser); }
}
