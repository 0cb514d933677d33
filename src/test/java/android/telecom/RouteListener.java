package android.telecom;

/** Records the audio route that a connection asks Telecom for; Connection.Listener is package-private. */
public class RouteListener extends Connection.Listener {
    public int route;

    public static RouteListener on(Connection connection) { RouteListener listener = new RouteListener(); connection.addConnectionListener(listener); return listener; }

    @Override public void onAudioRouteChanged(Connection connection, int route, String bluetoothAddress) { this.route = route; }
}
