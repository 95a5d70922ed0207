/*
 * Keeps SendFrame objects in first-in first-out order on a LinkedList, with an optional queue
 * name. There is no locking around the list.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import java.util.LinkedList;

public class MyQueue {

    private LinkedList<SendFrame> qlist = new LinkedList<SendFrame>();
    private String queuename="";
    public void offer(SendFrame o) {
        //添加到队尾
        qlist.addLast(o);
    }
    /**
     * Throws NoSuchElementException when the queue is empty, as getlast does, so check isEmpty
     * first.
     */
    public SendFrame poll() {
        //取队头，删除
        return qlist.removeFirst();
    }
    public SendFrame getlast() {
        //取队尾后的值
        return qlist.getLast();
    }
    public boolean isEmpty(){
        return qlist.isEmpty();
    }

    public void clear(){
        qlist.clear();
    }

    public String getQueuename() {
        return queuename;
    }

    public void setQueuename(String queuename) {
        this.queuename = queuename;
    }
}
