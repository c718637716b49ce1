/*
 * Telecom connection for one AdminChatTelecom entry that forwards system call events there.
 * Answering with any video state sends "accept", rejecting sends "reject", and both disconnect and
 * abort send "end". Silencing and showing the incoming UI have their own AdminChatTelecom calls.
 */
package hu.dortetra.adminchat;

import android.content.Context;
import android.telecom.CallAudioState;
import android.telecom.Connection;

class ChatelekConnection extends Connection {
  final Context app;
  final AdminChatTelecom.Entry entry;

  ChatelekConnection(Context app, AdminChatTelecom.Entry entry) {
    this.app = app;
    this.entry = entry;
  }

  /**
   * Speaker on selects the speaker route. Speaker off prefers Bluetooth when the supported route
   * mask includes it, otherwise wired or earpiece. A null audio state counts as no Bluetooth.
   */
  void selectSpeaker(boolean speaker) {
    CallAudioState state = getCallAudioState();
    boolean bluetooth = state != null && (state.getSupportedRouteMask()
      & CallAudioState.ROUTE_BLUETOOTH) != 0;
    setAudioRoute(speaker ? CallAudioState.ROUTE_SPEAKER
      : bluetooth ? CallAudioState.ROUTE_BLUETOOTH : CallAudioState.ROUTE_WIRED_OR_EARPIECE);
  }

  @Override public void onShowIncomingCallUi() {
    AdminChatTelecom.showIncoming(entry);
  }

  @Override public void onAnswer() {
    AdminChatTelecom.userAction(app, entry, "accept");
  }

  @Override public void onAnswer(int videoState) {
    onAnswer();
  }

  @Override public void onReject() {
    AdminChatTelecom.userAction(app, entry, "reject");
  }

  @Override public void onDisconnect() {
    AdminChatTelecom.userAction(app, entry, "end");
  }

  @Override public void onAbort() {
    AdminChatTelecom.userAction(app, entry, "end");
  }

  @Override public void onSilence() {
    AdminChatTelecom.silenceLocal(app, entry);
  }
}
