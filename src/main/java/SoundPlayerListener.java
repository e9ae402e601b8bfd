/*
 * Player listener whose callback ignores every event, so player state changes trigger nothing.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayerListener
  implements PlayerListener
{
  public final void playerUpdate(Player player, String event, Object eventData) {}
}
