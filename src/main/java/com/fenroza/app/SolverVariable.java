package com.fenroza.app;

/**
 * A variable of the linear system that LinearEquationRow and VariableRow hold: its index in
 * ActivityPools.indexedVariables, and the rows that contain it.
 */
public final class SolverVariable {
    public int id = -1;
    LinearEquationRow[] clientRows = new LinearEquationRow[8];
    int clientRowCount = 0;

    /** Forgets row as one that contains this variable; the later rows move down one place. */
    public final void removeFromRow(LinearEquationRow row) {
        for (int i = 0; i < clientRowCount; i++) {
            if (clientRows[i] == row) {
                System.arraycopy(clientRows, i + 1, clientRows, i, clientRowCount - i - 1);
                clientRows[--clientRowCount] = null;
                return;
            }
        }
    }
}
