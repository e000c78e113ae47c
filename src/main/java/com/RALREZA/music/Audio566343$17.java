package com.RALREZA.music;

final class Audio566343$17
  implements TrackInfoCallback
{
  final Audio566343 audio;
  final AudioItem audioItem;

  Audio566343$17(Audio566343 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio566343.access$5300(this.audio);
    this.audio.infoTitle = this.audioItem.title;
    // A null TrackInfo blanks artist, album and genre, so values from an earlier track never carry
    // over.
    if (paramTrackInfo != null)
    {
      this.audio.infoArtist = paramTrackInfo.artist;
      this.audio.infoAlbum = paramTrackInfo.album;
      this.audio.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoDescription = this.audioItem.description;
    Audio566343.access$5100(this.audio);
    // The flag is set before showDialog(2), so it is already true when the dialog is built.
    this.audio.infoDialogRequested = true;
    Audio566343.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
