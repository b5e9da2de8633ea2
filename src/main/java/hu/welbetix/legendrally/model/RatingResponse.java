/*
 * Fieldless response type; whatever the reply contains is not kept.
 */
package hu.welbetix.legendrally.model;

@SuppressWarnings({"unused", "NullableProblems"})

public class RatingResponse {

}
