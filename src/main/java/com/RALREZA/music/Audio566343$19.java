package com.RALREZA.music;

import android.widget.Toast;

final class Audio566343$19
  implements Runnable
{
  final Audio566343 audio;

  Audio566343$19(Audio566343 paramAudio)
  {
    this.audio = paramAudio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
