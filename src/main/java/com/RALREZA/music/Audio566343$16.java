package com.RALREZA.music;

final class Audio566343$16
  implements TrackLoader.LoadCallback
{
  final Audio566343 audio;
  final AudioItem audioItem;

  Audio566343$16(Audio566343 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void onDataReady(LoadResult paramLoadResult)
  {
    Audio566343.access$3300(this.audio, this.audioItem, paramLoadResult);
  }
  
  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 store the message in loadErrorMessage. Every other code is dropped
    // without effect.
    switch (paramInt)
    {
    default: 
      return;
    case -1: 
    case -3: 
      this.audio.loadErrorMessage = paramString;
      return;
    }
  }
}
