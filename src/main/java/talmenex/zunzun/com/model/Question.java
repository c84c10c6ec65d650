package talmenex.zunzun.com.model;

/**
 * One row of the quiz table. wrong holds the number (1 or 2) of the answer that advances the game.
 */
public class Question {
    private int id;
    private String question;
    private String answerA;
    private String answerB;
    private int wrong;
    private String text;

    public Question(int id, String question, String answerA, String answerB, int wrong, String text) {
        this.id = id;
        this.question = question;
        this.answerA = answerA;
        this.answerB = answerB;
        this.wrong = wrong;
        this.text = text;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswerA() {
        return answerA;
    }

    public String getAnswerB() {
        return answerB;
    }

    public int getWrong() {
        return wrong;
    }
}
