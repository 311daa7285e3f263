/*
 * Holds two object pools, for equation rows and solver variables, plus a 32-slot variable array.
 */
package com.fenroza.app;

public final class ActivityPools {
    Pools.Pool<LinearEquationRow> rowPool = new Pools.SimplePool<>();
    Pools.Pool<SolverVariable> variablePool = new Pools.SimplePool<>();
    SolverVariable[] indexedVariables = new SolverVariable[32];
}
