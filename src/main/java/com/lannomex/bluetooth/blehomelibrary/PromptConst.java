/*
 * Integer prompt codes: card prompts are 100 to 104, fingerprint prompts 105 to 107, and BLE text
 * is 201. The ranges keep the codes distinct.
 */
package com.lannomex.bluetooth.blehomelibrary;

public class PromptConst {
    public static final int PROMPT_TYPE_CARD = 100;
    public static final int PROMPT_CARD_PUTCARD = 101;
    public static final int PROMPT_CARD_ADDSUCCESS = 102;
    public static final int PROMPT_CARD_REGISTERED = 103;
    public static final int PROMPT_CARD_REGISTERFILE = 104;

    public static final int PROMPT_TYPE_FINGER = 105;
    public static final int PROMPT_FINGER_PUTFINGER = 106;
    public static final int PROMPT_FINGER_ADDSUCCESS = 107;
    
    public static final int PROMPT_BLE_TEXT = 201;
}
