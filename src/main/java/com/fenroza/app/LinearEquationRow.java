/*
 * Builds one row of a linear system in the form pivot = constantValue + Σ coefficient·variable,
 * printed as "0 = …" while no pivot is set. Each create… method adds terms to a fresh row so that
 * the row encodes one relation between layout variables. setPivotVariable then rewrites the row so
 * that it solves for a chosen variable. syncVariableReferences records the row in each of its
 * variables' clientRows so that those variables can reach the rows that use them.
 */
package com.fenroza.app;

import java.util.Arrays;

public final class LinearEquationRow {
    final VariableRow rowVariables;
    /**
     * The variable this row solves for; while it is null the left side reads as 0.
     */
    public SolverVariable pivot = null;
    public float constantValue = 0.0F;
    boolean isCandidate = false;
    boolean isLocked = false;

    public LinearEquationRow(ActivityPools cache) {
        this.rowVariables = new VariableRow(this, cache);
    }

    // Registers this row with every variable it contains, once per variable.
    final void syncVariableReferences() {
        VariableRow variables = rowVariables;
        // The walk follows the linked slots from head until it reaches -1, and it stops after
        // count entries even if the links run on.
        for (int i = variables.head, visited = 0; i != -1 && visited < variables.count; i = variables.nextIndices[i], ++visited) {
            SolverVariable variable = variables.cache.indexedVariables[variables.variableIds[i]];
            boolean alreadyLinked = false;
            int index = 0;
            int count = variable.clientRowCount;
            while (true) {
                if (index >= count) {
                    break;
                }
                if (variable.clientRows[index] == this) {
                    alreadyLinked = true;
                    break;
                }
                ++index;
            }

            if (!alreadyLinked) {
                // A full clientRows array is doubled before this row is appended, for example from
                // 8 to 16 slots.
                if (variable.clientRowCount >= variable.clientRows.length) {
                    variable.clientRows = Arrays.copyOf(variable.clientRows, variable.clientRows.length * 2);
                }

                variable.clientRows[variable.clientRowCount] = this;
                ++variable.clientRowCount;
            }
        }

    }

    /**
     * Encodes variable = value: for 5 the row is 0 = 5 − v, and for −3 it is 0 = 3 + v.
     */
    public LinearEquationRow setVariableConstant(SolverVariable solverVariable, int value) {
        if (value < 0) {
            this.constantValue = (float) (value * -1);
            rowVariables.add(solverVariable, 1.0F);
        } else {
            this.constantValue = (float) value;
            rowVariables.add(solverVariable, -1.0F);
        }
        return this;
    }

    /**
     * Encodes variable1 = variable2 + constantValue. For −4 the constant becomes 4 and the signs
     * flip, giving 0 = 4 + v1 − v2, that is v1 = v2 − 4. A zero constant leaves the field as it
     * is, which is 0 on a fresh row.
     */
    public LinearEquationRow createTwoVariableRow(SolverVariable variable1, SolverVariable variable2, int constantValue) {
        boolean inverted = false;
        if (constantValue != 0) {
            if (constantValue < 0) {
                constantValue = -1 * constantValue;
                inverted = true;
            }

            this.constantValue = (float) constantValue;
        }

        if (!inverted) {
            rowVariables.add(variable1, -1.0F);
            rowVariables.add(variable2, 1.0F);
        } else {
            rowVariables.add(variable1, 1.0F);
            rowVariables.add(variable2, -1.0F);
        }

        return this;
    }

    /**
     * Encodes variable1 = variable2 + variable3 + constantValue. A negative constant is stored as
     * its absolute value and every sign is flipped.
     */
    public LinearEquationRow createThreeVariableRow(SolverVariable variable1, SolverVariable variable2, SolverVariable variable3, int constantValue) {
        boolean inverted = false;
        if (constantValue != 0) {
            if (constantValue < 0) {
                constantValue = -1 * constantValue;
                inverted = true;
            }

            this.constantValue = (float) constantValue;
        }

        if (!inverted) {
            rowVariables.add(variable1, -1.0F);
            rowVariables.add(variable2, 1.0F);
            rowVariables.add(variable3, 1.0F);
        } else {
            rowVariables.add(variable1, 1.0F);
            rowVariables.add(variable2, -1.0F);
            rowVariables.add(variable3, -1.0F);
        }

        return this;
    }

    /**
     * Encodes variable1 = variable2 − variable3 + constantValue, with the same sign flip when the
     * constant is negative.
     */
    public LinearEquationRow createInvertedThreeVariableRow(SolverVariable variable1, SolverVariable variable2, SolverVariable variable3, int constantValue) {
        boolean inverted = false;
        if (constantValue != 0) {
            if (constantValue < 0) {
                constantValue = -1 * constantValue;
                inverted = true;
            }

            this.constantValue = (float) constantValue;
        }

        if (!inverted) {
            this.rowVariables.add(variable1, -1.0F);
            this.rowVariables.add(variable2, 1.0F);
            this.rowVariables.add(variable3, -1.0F);
        } else {
            this.rowVariables.add(variable1, 1.0F);
            this.rowVariables.add(variable2, -1.0F);
            this.rowVariables.add(variable3, 1.0F);
        }

        return this;
    }

    /**
     * Encodes (A − B − marginA − marginB) = r·(C − D − marginC − marginD) with r = ratio/total.
     * For example, ratio 2, scale 1 and total 4 give r = 0.5. When scale is 0 or ratio equals
     * total, the else branch writes the same relation with r fixed at 1.
     */
    public LinearEquationRow createRatioRow(float ratio, float scale, float total, SolverVariable variableA, int marginA, SolverVariable variableB, int marginB, SolverVariable variableC, int marginC, SolverVariable variableD, int marginD) {
        if (scale != 0.0F && ratio != total) {
            ratio = ratio / scale / (total / scale);
            this.constantValue = (float) (-(marginA + marginB)) + (float) marginC * ratio + (float) marginD * ratio;
            this.rowVariables.add(variableA, 1.0F);
            this.rowVariables.add(variableB, -1.0F);
            this.rowVariables.add(variableD, ratio);
            this.rowVariables.add(variableC, -ratio);
        } else {
            this.constantValue = (float) (marginC + marginD - marginA - marginB);
            this.rowVariables.add(variableA, 1.0F);
            this.rowVariables.add(variableB, -1.0F);
            this.rowVariables.add(variableD, 1.0F);
            this.rowVariables.add(variableC, -1.0F);
        }

        return this;
    }

    LinearEquationRow createCenteredRow(SolverVariable variableA, SolverVariable variableB, int m1, float bias,
                                                 SolverVariable variableC, SolverVariable variableD, int m2) {
        // When B and C are the same variable, the row is B = (A + D) / 2, and the margins and bias
        // are ignored.
        if (variableB == variableC) {
            this.rowVariables.add(variableA, 1.0F);
            this.rowVariables.add(variableD, 1.0F);
            this.rowVariables.add(variableB, -2.0F);
            return this;
        }

        // At bias 0.5 the row is A − B − m1 = C − D − m2. The constant is written only if some
        // margin is positive.
        if (bias == 0.5F) {
            this.rowVariables.add(variableA, 1.0F);
            this.rowVariables.add(variableB, -1.0F);
            this.rowVariables.add(variableC, -1.0F);
            this.rowVariables.add(variableD, 1.0F);
            if ((m1 > 0) || (m2 > 0)) {
                this.constantValue = (-m1 + m2);
            }
        } else if (bias <= 0.0F) {
            this.rowVariables.add(variableA, -1.0F);
            this.rowVariables.add(variableB, 1.0F);
            this.constantValue = m1;
        } else if (bias >= 1.0F) {
            this.rowVariables.add(variableC, -1.0F);
            this.rowVariables.add(variableD, 1.0F);
            this.constantValue = m2;
        } else {
            // Any other bias weights the two gaps: (1 − b)(A − B − m1) = b(C − D − m2). For
            // example, b = 0.25 gives 0.75·(A − B − m1) = 0.25·(C − D − m2).
            this.rowVariables.add(variableA, (1.0F - bias) * 1.0F);
            this.rowVariables.add(variableB, (1.0F - bias) * -1.0F);
            this.rowVariables.add(variableC, -1.0F * bias);
            this.rowVariables.add(variableD, 1.0F * bias);
            if ((m1 > 0) || (m2 > 0)) {
                this.constantValue = (-m1 * (1.0F - bias)) + (m2 * bias);
            }
        }
        return this;
    }

    /**
     * Encodes variable1 = variable2.
     */
    public LinearEquationRow createEqualityRow(SolverVariable variable1, SolverVariable variable2) {
        this.rowVariables.add(variable1, 1.0F);
        this.rowVariables.add(variable2, -1.0F);
        return this;
    }

    /**
     * Encodes variable1 = variable2 + factor·(variable3 − variable4).
     */
    public LinearEquationRow createOffsetRow(SolverVariable variable1, SolverVariable variable2, SolverVariable variable3, SolverVariable variable4, float factor) {
        this.rowVariables.add(variable1, -1.0F);
        this.rowVariables.add(variable2, 1.0F);
        this.rowVariables.add(variable3, factor);
        this.rowVariables.add(variable4, -factor);
        return this;
    }

    /**
     * The merge is done by VariableRow.updateFromRow, and this method returns true in every case.
     */
    final boolean mergeRow(LinearEquationRow anotherRow) {
        this.rowVariables.updateFromRow(this, anotherRow);
        return true;
    }

    final void setPivotVariable(SolverVariable variable) {
        // A previous pivot is moved back into the terms with coefficient −1, turning "p = …" into
        // "0 = … − p" before a new variable is solved for.
        if (this.pivot != null) {
            this.rowVariables.add(this.pivot, -1.0F);
            this.pivot = null;
        }
        // From 0 = c + a·v + rest, v = (c + rest)/(−a), so the constant and every coefficient are
        // divided by −a. For example, 0 = 6 − 2v + 4w gives v = 3 + 2w.
        float amount = this.rowVariables.remove(variable) * -1.0F;
        this.pivot = variable;
        // A coefficient of −1 already leaves v isolated, so the division is skipped.
        if (amount == 1.0F) {
            return;
        }
        this.constantValue = this.constantValue / amount;
        VariableRow solverVariables = rowVariables;
        for (int i = solverVariables.head, visited = 0; i != -1 && visited < solverVariables.count; i = solverVariables.nextIndices[i], ++visited) {
            solverVariables.values[i] /= amount;
        }

    }

    @Override
    public final String toString() {
        String s = "";
        if (this.pivot == null) {
            s = s + "" + "0";
        } else {
            s = s + this.pivot;
        }

        s += " = ";
        boolean hasTerms = false;
        if (this.constantValue != 0.0F) {
            s += this.constantValue;
            hasTerms = true;
        }

        int i = 0;

        for (int count = this.rowVariables.count; i < count; ++i) {
            SolverVariable variable = this.rowVariables.getVariable(i);
            if (variable != null) {
                float amount = this.rowVariables.valueAt(i);
                String name = variable.toString();
                if (!hasTerms) {
                    if (amount < 0.0F) {
                        s += "- ";
                        amount *= -1.0F;
                    }
                } else if (amount > 0.0F) {
                    s += " + ";
                } else {
                    s += " - ";
                    amount *= -1.0F;
                }

                if (amount == 1.0F) {
                    s += name;
                } else {
                    s = s + amount + " " + name;
                }

                hasTerms = true;
            }
        }

        if (!hasTerms) {
            s += "0.0";
        }

        return s;
    }
}
