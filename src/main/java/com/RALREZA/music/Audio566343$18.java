package com.RALREZA.music;

final class Audio566343$18
  implements Runnable
{
  final Audio566343 audio;
  final AudioItem audioItem;

  Audio566343$18(Audio566343 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio566343.access$5300(this.audio);
    // These fields match the null-TrackInfo case, but here access$5500 runs before the fields are
    // filled.
    Audio566343.access$5500(this.audio);
    this.audio.infoTitle = this.audioItem.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.audioItem.description;
    Audio566343.access$5100(this.audio);
    this.audio.infoDialogRequested = true;
    this.audio.showDialog(2);
  }
}
