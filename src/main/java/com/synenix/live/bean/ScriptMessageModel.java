package com.synenix.live.bean;

/**
 * One message of a user script. type 1 is a picture, 2 a voice message, 3 a question with
 * answers; end_point 1 ends a round; timer is the delay in seconds before it is inserted.
 * hasAnswer and hasInsert are kept locally and saved with the script.
 */
public class ScriptMessageModel {
    private int id;
    private int type;
    private String content;
    private int audio_time;
    private int private_type;
    private String answer_one;
    private String answer_two;
    private int end_point;
    private int timer;
    private boolean hasAnswer;
    private boolean hasInsert;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public int getAudio_time() {
        return audio_time;
    }

    public int getPrivate_type() {
        return private_type;
    }

    public String getAnswer_one() {
        return answer_one;
    }

    public String getAnswer_two() {
        return answer_two;
    }

    public int getEnd_point() {
        return end_point;
    }

    public int getTimer() {
        return timer;
    }

    public boolean isHasAnswer() {
        return hasAnswer;
    }

    public void setHasAnswer(boolean hasAnswer) {
        this.hasAnswer = hasAnswer;
    }

    public void setHasInsert(boolean hasInsert) {
        this.hasInsert = hasInsert;
    }
}
