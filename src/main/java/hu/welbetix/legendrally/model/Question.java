package hu.welbetix.legendrally.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One quiz question of a question POI with its four possible answers.
 */
public class Question implements Serializable {

    @SerializedName("question")
    public String question;

    @SerializedName("answer1")
    public String answer1;

    @SerializedName("answer2")
    public String answer2;

    @SerializedName("answer3")
    public String answer3;

    @SerializedName("answer4")
    public String answer4;

}
