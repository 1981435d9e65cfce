package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.util.Logger;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * 命令表, 保存命令列表
 */
public class CommandRegistry extends BaseCommandRegistry {
    private CommandBean[] commands;
    private static final String TAG = CommandRegistry.class.getSimpleName();

    public CommandRegistry() {
        // The array is indexed by command ordinal, and each slot stays null until a command is
        // registered there.
        commands = new CommandBean[OnuCommand2.END.ordinal()];
    }

    @Override
    public void register(CommandBean command) throws IllegalArgumentException {
        if (command == null) throw new IllegalArgumentException("参数为空");
        int cmdId = command.getId();
        // Valid ids lie strictly between BEGIN and END, so the BEGIN slot always stays empty.
        // Registering an id again replaces the earlier command.
        if (cmdId >= OnuCommand2.END.ordinal() || cmdId <= OnuCommand2.BEGIN.ordinal())
            throw new IllegalArgumentException("CmdID 超出范围");
        commands[cmdId] = command;

        Logger.debug(TAG, "Register OK:" + command.getName());
    }

    @Override
    public CommandBean getCommand(int index) throws InvalidParameterException {
        if(index>= OnuCommand2.END.ordinal() || index <= OnuCommand2.BEGIN.ordinal())
            throw new InvalidParameterException("CmdID超出范围");
        // Returns null for an in-range id that was never registered.
        return commands[index];
    }

    @Override
    public ArrayList<CommandBean> findByAttr(int attr) throws IllegalArgumentException {
        ArrayList<CommandBean> result = new ArrayList<CommandBean>();
        // Results follow ordinal order, and empty slots are skipped.
        for(CommandBean cmd: commands){
            if(cmd == null) continue;
            if(hasAttr(attr, cmd.getFlags())){
                result.add(cmd);
                // Bit labels: 0x10000 GPON, 0x20000 EPON, 0x200 config, 0x100 statistic, 1 get, 2
                // set. These logs only describe a match that was already added; they do not
                // filter.
                if((cmd.getFlags()&0x200)>0){
                    Logger.debug(TAG, cmd.getName()+"命令属性:CMD_ATTR_CONFIG");
                }
                if((cmd.getFlags()&0x20000)>0){
                    Logger.debug(TAG, cmd.getName()+"命令属性:CMD_ATTR_EPON");
                }
                if((cmd.getFlags()&1)>0){
                    Logger.debug(TAG, cmd.getName()+"命令属性:CMD_ATTR_GET");
                }
                if((cmd.getFlags()&0x10000)>0){
                    Logger.debug(TAG, cmd.getName()+"命令属性:CMD_ATTR_GPON");
                }
                if((cmd.getFlags()&2)>0){
                    Logger.debug(TAG, cmd.getName()+"命令属性:CMD_ATTR_SET");
                }
                if((cmd.getFlags()&0x100)>0){
                    Logger.debug(TAG, cmd.getName()+"命令属性:CMD_ATTR_STATISTIC");
                }
            }
        }
        return result;
    }

    @Override
    public CommandBean getDevInfoCommand() {
        int cmdId = OnuCommand2.EG_GET_DEV_INFO.ordinal();
        // Returns null when this command was never registered.
        if(cmdId>=0 && cmdId< commands.length) return commands[cmdId];
        return null;
    }

    public CommandBean getWanInfoCommand() {
        int cmdId = OnuCommand2.EG_GET_WAN_INFO.ordinal();
        if(cmdId>=0 && cmdId< commands.length) return commands[cmdId];
        return  null;
    }
    @Override
    public CommandBean getDefaultCommand(){
        // The WAN info command serves as the default command.
        return getWanInfoCommand();
    }
}
