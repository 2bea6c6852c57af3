/*
 * Holds one question's text, its four option texts and its two mark values.
 */
package app.data;

public final class Question {
    public long id;
    public String text;
    public String optionA;
    public String optionB;
    public String optionC;
    public String optionD;
    public double marks;
    public double negativeMarks;
}
