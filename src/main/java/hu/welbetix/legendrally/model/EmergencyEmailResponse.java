/*
 * Fieldless response type; parsing a reply into it keeps none of its content.
 */
package hu.welbetix.legendrally.model;

@SuppressWarnings({"unused", "NullableProblems"})

public class EmergencyEmailResponse {

}
