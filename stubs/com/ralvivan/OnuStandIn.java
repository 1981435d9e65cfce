// Stand-in for the ONU itself: a small telnet server on 127.0.0.1 (an ephemeral port) that prints a
// vendor's banner, takes that vendor's login, and then answers from its own state the Broadcom
// commands ("mdm getpv/setpv", "ctwan", "active", "addr show", "gpon/epon status", "loid
// showauthstatus", "getregState"), the Hisense ones ("tcapi", "prolinecmd", "ponmgr") and ZTE's
// "setmac". A wrong password gets "Login incorrect" and the connection is closed. A registration
// succeeds when the LOID and password written to the stand-in are the pair it was created to accept.
package com.ralvivan;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OnuStandIn implements Closeable {
    public enum Vendor {
        ZTE("ZXHN X660 login", "root", "Zte521", "/ # "),
        BROADCOM("Broadcom BCM968380 ONU", "admin", "admin", "ONU > "),
        HISENSE("Hisense ONU", "admin", "1234", "# ");

        final String banner, user, password, prompt;

        Vendor(String banner, String user, String password, String prompt) {
            this.banner = banner;
            this.user = user;
            this.password = password;
            this.prompt = prompt;
        }
    }

    private static final String USER_INFO = "InternetGatewayDevice.X_CT-COM_UserInfo.";
    private final Vendor vendor;
    private final String password;
    private final String acceptedLoid;
    private final String acceptedLoidPassword;
    private final ServerSocket server;
    private final Map<String, String> params = new HashMap<>();
    private final Map<Integer, Map<String, String>> wans = new LinkedHashMap<>();
    private final List<Socket> clients = new ArrayList<>();
    private int nextWanIndex = 1;
    private String partition = "GPON";
    private String mac = "00:1A:2B:3C:4D:5E";
    private final String rxPower = "-18.5";

    /**
     * @param password the login password this ONU takes (the vendor's default is accepted by the library)
     * @param acceptedLoid the LOID, with acceptedLoidPassword, that registers successfully
     */
    public OnuStandIn(Vendor vendor, String password, String acceptedLoid, String acceptedLoidPassword) throws IOException {
        this.vendor = vendor;
        this.password = password;
        this.acceptedLoid = acceptedLoid;
        this.acceptedLoidPassword = acceptedLoidPassword;
        params.put("InternetGatewayDevice.DeviceInfo.SoftwareVersion", "V2.1.0");
        params.put(USER_INFO + "UserName", "");
        params.put(USER_INFO + "Password", "");
        params.put(USER_INFO + "SnName", "ABCD00000001");
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "OnuStandIn");
        t.setDaemon(true);
        t.start();
    }

    /** An ONU that takes the vendor's default login. */
    public OnuStandIn(Vendor vendor, String acceptedLoid, String acceptedLoidPassword) throws IOException {
        this(vendor, vendor.password, acceptedLoid, acceptedLoidPassword);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients) s.close();
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = server.accept();
                synchronized (clients) {
                    clients.add(s);
                }
                Thread t = new Thread(() -> serve(s), "OnuStandIn-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // server closed
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            write(out, vendor.banner + "\r\nLogin: ");
            String user = readLine(in);
            write(out, "Password: ");
            String pass = readLine(in);
            if (user == null || pass == null || !user.equals(vendor.user) || !pass.equals(password)) {
                write(out, "\r\nLogin incorrect\r\n");
                return;
            }
            write(out, "\r\n" + vendor.prompt);
            for (String line; (line = readLine(in)) != null; ) {
                line = line.trim();
                if (line.equals("reboot") || line.equals("exit")) return;
                String reply = line.isEmpty() ? "" : answer(line);
                write(out, reply + (reply.isEmpty() ? "" : "\r\n") + vendor.prompt);
            }
        } catch (IOException e) {
            // connection ended
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** One input line, with telnet option negotiation left out; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == 255) {
                int cmd = in.read();
                if (cmd == 250) {
                    while ((c = in.read()) >= 0 && !(c == 255 && in.read() == 240)) {
                        // skip the subnegotiation
                    }
                } else if (cmd >= 251 && cmd <= 254) {
                    in.read();
                }
            } else if (c == '\n') {
                return sb.toString();
            } else if (c != '\r' && c != 0) {
                sb.append((char) c);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    private synchronized boolean registered() {
        return acceptedLoid.equals(params.get(USER_INFO + "UserName"))
                && acceptedLoidPassword.equals(params.get(USER_INFO + "Password"));
    }

    synchronized String answer(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "mdm":
                if (w.length >= 3 && w[1].equals("getpv")) {
                    if (w[2].endsWith("LOID.AuthenticationStates")) return "Param value=" + (registered() ? 1 : 0);
                    String v = params.get(w[2]);
                    return v == null ? "[-1] no such parameter" : "Param value=" + v;
                }
                if (w.length >= 4 && w[1].equals("setpv")) {
                    params.put(w[2], line.substring(line.indexOf(w[3])).replaceAll("^\"|\"$", ""));
                    return "[ 0]";
                }
                break;
            case "ctwan":
                return ctwan(w);
            case "active":
                if (w.length == 2 && w[1].equals("show")) return "Active: " + partition;
                if (w.length == 2 && w[1].equals("showreal")) return "Real active: " + partition;
                if (w.length == 2 && (w[1].equals("gpon") || w[1].equals("epon"))) {
                    partition = w[1].toUpperCase();
                    return "active " + w[1] + " done";
                }
                break;
            case "addr":
                return "base mac:\r\n" + mac;
            case "getregState":
                String loid = params.get(USER_INFO + "UserName");
                return "regState: " + (loid.isEmpty() ? "UNREGISTERED" : registered() ? "SUCCESS" : "FAILED");
            case "gpon":
                return "ONU state: " + (registered() ? "O5" : "O1");
            case "epon":
                return "link: " + (registered() ? "Up" : "NoLink");
            case "loid":
                return "LOID Auth: " + (registered() ? "SUCCESS" : "FAIL");
            case "tcapi":
                if (line.equals("tcapi show DeviceInfo")) {
                    return "Manufacturer=Hisense\r\nModelName=HN-ONU\r\nCustomerSWVersion=" + params.get("InternetGatewayDevice.DeviceInfo.SoftwareVersion") + "\r\nCustomerHWVersion=HW1.0";
                }
                if (line.equals("tcapi show Sys")) return "ExtendVersion=" + params.get("InternetGatewayDevice.DeviceInfo.SoftwareVersion") + ".1";
                if (line.equals("tcapi get XPON_LinkCfg Mode")) return "Mode=" + (partition.equals("GPON") ? 1 : 2);
                break;
            case "prolinecmd":
                if (w.length == 2 && w[1].equals("macshow")) return "mac: " + mac;
                if (w.length == 4 && w[1].equals("romfileselect")) {
                    partition = w[3].contains("gpon") ? "GPON" : "EPON";
                    return "romfile " + w[3] + " writeflash done";
                }
                break;
            case "ponmgr":
                return "temperature: 45\r\nsupplyVoltage: 3300\r\ntxBiasCurrent: 12\r\ntxPower: 2.1\r\nrxPower: " + rxPower;
            case "setmac":
                if (w.length == 3) return "get tag: " + mac.replace(':', ' ') + " tag end";
                if (w.length == 4) {
                    mac = w[3].toUpperCase();
                    return "setmac done";
                }
                break;
            default:
                break;
        }
        return w[0] + ": command not found";
    }

    private String ctwan(String[] w) {
        if (w.length >= 2 && w[1].equals("show")) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, Map<String, String>> e : wans.entrySet()) {
                Map<String, String> o = e.getValue();
                boolean up = registered();
                sb.append(sb.length() > 0 ? "\r\n" : "").append("index=").append(e.getKey())
                        .append(" type=").append(o.get("waniptype")).append(" vlan=").append(o.get("vlan"))
                        .append(" service=").append(o.get("servicemode"))
                        .append(o.containsKey("username") ? " username=" + o.get("username") : "")
                        .append(o.containsKey("ipaddr") ? " ip=" + o.get("ipaddr").split(" ")[0] : "")
                        .append(" status=").append(up ? "Connected" : "Connecting");
            }
            return sb.length() == 0 ? "no wan" : sb.toString();
        }
        if (w.length >= 2 && w[1].equals("add")) {
            Map<String, String> o = new HashMap<>();
            String key = null;
            for (int i = 2; i < w.length; i++) {
                if (w[i].startsWith("--")) o.put(key = w[i].substring(2), "");
                else if (key != null) o.put(key, (o.get(key) + " " + w[i]).trim());
            }
            if (!o.containsKey("waniptype") || !o.containsKey("servicemode")) return "ctwan add FAIL: missing option";
            wans.put(nextWanIndex, o);
            return "ctwan add SUCCESS index=" + nextWanIndex++;
        }
        if (w.length == 4 && w[1].equals("delete")) {
            return wans.remove(Integer.valueOf(w[3])) != null ? "ctwan delete SUCCESS" : "ctwan delete FAIL: no such wan";
        }
        if (w.length == 2 && w[1].equals("resetstats")) return "stats cleared";
        return "ctwan: bad arguments";
    }
}
