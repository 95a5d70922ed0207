/*
 * Carries a prompt type, code and message as a Parcelable so they can pass between components.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class BlePrompt implements Parcelable {

    private int promptType;
    private  int promptCode;
    private  String  promtpMessage;

    public int getPromptType() {
        return promptType;
    }

    public void setPromptType(int promptType) {
        this.promptType = promptType;
    }

    public int getPromptCode() {
        return promptCode;
    }

    public void setPromptCode(int promptCode) {
        this.promptCode = promptCode;
    }

    public String getPromtpMessage() {
        return promtpMessage;
    }

    public void setPromtpMessage(String promtpMessage) {
        this.promtpMessage = promtpMessage;
    }

    /**
     * Reads type, then code, then message, the order writeToParcel writes them. Changing the order
     * on one side only corrupts unparcelled prompts.
     */
    public BlePrompt(Parcel in){
        promptType = in.readInt();
        promptCode = in.readInt();
        promtpMessage = in.readString();
    }

    /**
     * Takes the values as given; a null message still parcels, because writeString accepts null.
     */
    public BlePrompt(int promptType,int promptCode,String message){
        this.promptType = promptType;
        this.promptCode = promptCode;
        this.promtpMessage = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(promptType);
        out.writeInt(promptCode);
        out.writeString(promtpMessage);
    }

    public static final Parcelable.Creator<BlePrompt> CREATOR
            = new Parcelable.Creator<BlePrompt>() {
        public BlePrompt createFromParcel(Parcel in) {
            return new BlePrompt(in);
        }

        public BlePrompt[] newArray(int size) {
            return new BlePrompt[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if(o instanceof BlePrompt){
            BlePrompt other = (BlePrompt)o;
            // Only the code decides equality, so prompts with the same code but different types or
            // messages compare equal. A non-BlePrompt falls back to identity.
            return promptCode==other.promptCode;
        } else {
            return super.equals(o);
        }
    }
}
