package com.selrira.midapp.ast.api.macro;

/**
 * Error of a macro (such as anonymous activation); its toString names the component and code.
 */
public interface AstMacroError {
}
