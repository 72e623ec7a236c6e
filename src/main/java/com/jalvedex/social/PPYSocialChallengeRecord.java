/*
 * Immutable challenge data whose public constructors choose the payload form. The String
 * constructor leaves payloadBinary null with type 0; the byte[] constructor leaves payload null
 * with type 1.
 */
package com.jalvedex.social;

/** A challenge sent to another player, with a text (type 0) or binary (type 1) payload. */
public final class PPYSocialChallengeRecord
{
  private final int challengeDefinitionID;
  private final int receiverUserID;
  private final String message;
  private final String payload;
  private final byte[] payloadBinary;
  private final int payloadType;

  public PPYSocialChallengeRecord(int challengeDefinitionID, int receiverUserID, String message, String payload) {
    this(challengeDefinitionID, receiverUserID, message, payload, null, 0);
  }

  public PPYSocialChallengeRecord(int challengeDefinitionID, int receiverUserID, String message, byte[] payloadBinary) {
    this(challengeDefinitionID, receiverUserID, message, null, payloadBinary, 1);
  }

  /**
   * Private, so the type is set only by whichever public constructor was called; check
   * getPayloadType before choosing getPayload or getPayloadBinary.
   */
  private PPYSocialChallengeRecord(int challengeDefinitionID, int receiverUserID, String message, String payload, byte[] payloadBinary, int payloadType) {
    this.challengeDefinitionID = challengeDefinitionID;
    this.receiverUserID = receiverUserID;
    this.message = message;
    this.payload = payload;
    this.payloadBinary = payloadBinary;
    this.payloadType = payloadType;
  }

  public final int getChallengeDefinitionID() {
    return this.challengeDefinitionID;
  }

  public final int getReceiverUserID() {
    return this.receiverUserID;
  }

  public final String getMessage() {
    return this.message;
  }

  public final String getPayload() {
    return this.payload;
  }

  public final byte[] getPayloadBinary() {
    // Returns the stored array itself, so changing it changes the record.
    return this.payloadBinary;
  }

  public final int getPayloadType() {
    return this.payloadType;
  }
}
