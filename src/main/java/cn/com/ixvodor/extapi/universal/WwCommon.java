/*
 * Enums shared by the API: print result codes, label element kinds, setting results, rotation, DPI
 * options, text formats, label kinds, device models, alignments, map keys, cutter options and
 * connection kinds. Most carry a fixed int, float or String that getValue returns. LabelType,
 * DeviceType, the alignments and ConnectType carry no value and are compared as constants.
 * DeviceType and ConnectType are the values WwBoundDeviceUtils writes into a WwBoundDevice.
 */
package cn.com.ixvodor.extapi.universal;

/**
 * @Description 公共类
 */
public class WwCommon {

    /**
     * @Description 打印结果
     */
    public enum PrintResult {
        /**
         * Failures are negative and success is 0; -2 is not used.
         */
        unknowError(-1),
        connectError(-3),
        connectDeviceError(-4),
        createLabelError(-5),
        printError(-6),
        printingError(-7),
        previewError(-8),
        labelTypeError(-9),
        printCancel(-10),
        permissionError(-11),
        printSuccess(0);

        private int result;

        PrintResult(int r) {
            this.result = r;
        }

        /**
         * As a side effect, this prints a Chinese description to standard output for -1, -3 to -8
         * and 0, then returns the code. labelTypeError, printCancel and permissionError (-9, -10,
         * -11) are returned without any message.
         */
        public int getValue() {
            switch (result) {
                case -1:
                    System.out.println("未知异常");
                    break;
                case -3:
                    System.out.println("连接操作异常，若使蓝牙连接模式：请尝试打开蓝牙开关，且保证唯一配对示例科技打印机，若使Wifi模式，请在打开WIfi开关，且连接示例科技打印机");
                    break;
                case -4:
                    System.out.println("连接设备异常，若使蓝牙连接模式：请尝试打开蓝牙开关，且保证唯一配对示例科技打印机，若使Wifi模式，请在打开WIfi开关，且连接示例科技打印机");
                    break;
                case -5:
                    System.out.println("创建标签异常");
                    break;
                case -6:
                    System.out.println("打印异常");
                    break;
                case -7:
                    System.out.println("打印机被占用（或正在打印）");
                    break;
                case -8:
                    System.out.println("预览异常");
                    break;
                case 0:
                    System.out.println("打印成功");
                    break;
            }
            return result;
        }
    }

    public enum BlockType {
        /**
         * The values match declaration order, 0 to 5, so getValue equals ordinal() only while the
         * constants stay in this order.
         */
        Text(0),
        Barcode(1),
        Qrcode(2),
        Graphic(3),
        Line(4),
        Rect(5);

        private int value;

        BlockType(int r) {
            this.value = r;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum SetResult {
        /**
         * Results pair up per setting: the even value is success and the next odd value is the
         * matching failure.
         */
        darknessSetSuccess(0),
        darknessSetfailed(1),
        cutOptionSetSuccess(2),
        cutOptionSetfailed(3);
        private int value;

        SetResult(int r) {
            this.value = r;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * @Description 标签旋转角度
     */
    public enum Oritention {
        /**
         * Each value is the rotation in degrees, in quarter turns only.
         */
        Oritention0(0),
        Oritention90(90),
        Oritention180(180),
        Oritention270(270);

        private int ori;

        Oritention(int r) {
            this.ori = r;
        }

        public int getValue() {
            return this.ori;
        }
    }

    /**
     * @Description DPI选项
     */
    public enum DPIDots {
        /**
         * Each constant name is a rounded form of the float it holds; for example, Dots11 holds
         * 11.33 and Dots24 holds 23.62.
         */
        Dots7(7.08F),
        Dots8(7.99F),
        Dots11(11.33F),
        Dots12(11.81F),
        Dots24(23.62F);
        private float dpi;

        DPIDots(float r) {
            this.dpi = r;
        }

        public float getValue() {
            return this.dpi;
        }
    }

    public enum WwTextFormat {
        wwTextFormatNormal(0),
        wwTextFormatShrink(1);

        private int value;

        WwTextFormat(int r) {
            value = r;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * @Description LabelType枚举
     */
    public enum LabelType {
        /**
         * These carry no value of their own, so only the constant or its ordinal() identifies one.
         * Inserting a constant shifts the ordinals of those after it.
         */
        defualt,
        spaceLabel,
        ddfLabel,
        blackMarkLabel,
        transparentLabel
    }

    /**
     * @Description 设备类型
     */
    public enum DeviceType {
        /**
         * unknow is what WwBoundDeviceUtils reports when no model can be matched or the lookup
         * cannot run.
         */
        unknow,
        w10,
        p1200,
        h50,
        h51,
        p20,
        p30,
        p31,
        p50,
        p51,
        p70,
        p70s,
        hs50,
        ds51,
        tp60,
        ds60,
        cp50,
        d50,
        s1,
        i70,
        d70
    }

    public enum HorizontalAlignment {
        Left,
        Right,
        Center
    }

    public enum VerticalAlignment {
        Top,
        Center,
        Bottom
    }

    public enum MapKey{
        /**
         * getValue returns the key string; for DissablePrintReason that string is
         * "dissableReason".
         */
        LabelTitle("labelTitle"),DissablePrint("dissablePrint"),DissablePrintReason("dissableReason");
        private final String value;

        MapKey(String value) {
            this.value = value;
        }

        public String getValue(){return value;}
    }

    /**
     * @Description 切刀选项
     */
    public enum CutOption {
        //默认
        Default(-1),
        /**
         * Default is -1, so it stays apart from the explicit options 0 to 4.
         */
        Option0(0),
        Option1(1),
        Option2(2),
        Option3(3),
        Option4(4);

        private int option;

        CutOption(int r) {
            this.option = r;
        }

        public int getValue() {
            return option;
        }
    }

    /**
     * @Description 连接类型
     */
    public enum ConnectType {
        /**
         * WwBoundDeviceUtils sets w10 and h50_old for paired printers it returns without a
         * BluetoothDevice, and sets serialport for the H50 or H51 handheld itself.
         */
        unknow,
        bluetooth,//蓝牙经典
        bluetooth_ble,//蓝牙低功耗
        serialport,
        wifi,
        w10,
        h50_old,
        network,
        usb
    }
}
