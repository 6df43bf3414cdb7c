/*
 * Formats game messages as comma-separated text and writes them over the Bluetooth connection held
 * in ChessScreen.bluetooth. parseDotted and skipField take received text apart again.
 */
package unnamed;

public final class RemoteCommand {
    private String lastMessage;
    public XiangqiGame owner;
    public boolean isServer;
    public boolean ready;
    public int[] receivedHandicaps;

    public RemoteCommand(XiangqiGame host) {
        this.receivedHandicaps = new int[3];
        this.owner = host;
        // isServer is still false at this point, so ready always starts true.
        this.ready = !this.isServer;
    }

    public final void send(int type) {
        StringBuffer sb = new StringBuffer();
        sb.append(type);
        sb.append(",");
        // Type 2 carries colour, level and the dotted handicaps; e.g. colour 0, level 3 and
        // handicaps {1,0,2} give "2,0,3,1.0.2.,". Type 5 gives "5,0,", and any other type sends
        // only its number and a comma.
        switch (type) {
            case 2:
                System.out.println("isServer==" + this.isServer);
                sb.append(this.owner.host.colorSetting);
                sb.append(",");
                sb.append(this.owner.host.levelSetting);
                sb.append(",");
                sb.append(toDotted(this.owner.host.handicaps));
                break;
            case 5:
                sb.append(0);
                break;
        }
        sb.append(",");
        this.lastMessage = sb.toString();
        BluetoothSearch bluetooth = ChessScreen.bluetooth;
        // Only status 1 writes; with any other status the message is just kept in lastMessage.
        if (bluetooth.status == 1) {
            try {
                bluetooth.connection.write(this.lastMessage.getBytes());
            } catch (Exception error) {
                System.out.println("send data error!");
                error.printStackTrace();
            }
        }
    }

    public final void reset() {
        this.receivedHandicaps = new int[3];
        this.owner.host.messageReceived = false;
    }

    private static String toDotted(int[] dataArray) {
        StringBuffer sbf = new StringBuffer();
        for (int i = 0; i < dataArray.length; i++) {
            sbf.append(dataArray[i]);
            sbf.append('.');
        }
        return sbf.toString();
    }

    public int[] parseDotted(String dottedStr) {
        int[] values = null;
        int dotCount = 0;
        // Each dot closes one number, so "1.0.2." yields {1, 0, 2}. Text after the last dot is
        // ignored, and a non-numeric field throws NumberFormatException.
        for (int i = 0; i < dottedStr.length(); i++) {
            if (dottedStr.charAt(i) == '.') {
                dotCount++;
            }
        }
        values = new int[dotCount];
        for (int i = 0; i < dotCount; i++) {
            values[i] = Integer.parseInt(dottedStr.substring(0, dottedStr.indexOf(".")));
            dottedStr = skipField(1, dottedStr);
        }
        return values;
    }

    public static String skipField(int mode, String data) {
        // Mode 0 cuts at the first comma and any other mode at the first dot; with no separator,
        // indexOf gives -1 and the whole string comes back.
        int idx = data.indexOf(mode == 0 ? ',' : '.');
        return data.substring(idx + 1);
    }
}
