/*
 * Holds a validator's error message, an optional suggested value and a border-highlighting flag.
 * Instances come only from of(), and the chained setters return the same object, so a validator
 * can build and return its result in one expression.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@Accessors(chain = true)
public class ValidatorResult {

    public static ValidatorResult of(String result) {
        return new ValidatorResult(result);
    }

    private final String result;
    @Setter
    private String suggestedValue;
    /**
     * Fluent and chained, so the setter is called as useBorderHighlighting(true) and returns this
     * result.
     */
    @Accessors(fluent = true)
    @Setter
    private boolean useBorderHighlighting;

}
