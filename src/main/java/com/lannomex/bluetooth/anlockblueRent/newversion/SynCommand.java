/*
 * Pairs a sync action code with the lock user it applies to. MakeSysQueue creates these, and
 * ExecuteNextSynCommand dispatches on command.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import com.lannomex.bluetooth.blehomelibrary.LockUser;

/**
 * 同步队列中的一条命令,由ShowRoomActivity.MakeSysQueue生成,ExecuteSynQueue逐条执行
 */
public class SynCommand {
    /**
     * 锁内有、房间租客中没有的用户:从锁内删除
     */
    public static final int SYN_DELETE_LOCKUSER = 1;
    /**
     * 已入住、锁内没有的租客:写入锁内
     */
    public static final int SYN_ADD_LOCKUSER = 2;

    public int command;
    /**
     * 删除时为锁内用户(用其编号),写入时为待写入的用户
     */
    public LockUser lockuser;

    public SynCommand(int command, LockUser lockuser) {
        this.command = command;
        this.lockuser = lockuser;
    }
}
