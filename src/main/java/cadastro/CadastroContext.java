/*
 * Holds screen-wide settings as public static fields that any code may read or overwrite, with
 * defaults of operator 1 and branch OUTRO.
 */
package cadastro;

import core.model.TipoRamoAtividade;

import fiscal.nfe.ListDadosEmitente;

import operacional.OperacionalContext;
import operacional.caixa.model.StatusCaixa;

/**
 * Process-wide static state shared by the registration screens; it cannot be instantiated.
 */
public final class CadastroContext {

    /**
     * idFuncionario and idFunc hold the operator in two forms; nothing here keeps them in step.
     */
    public static String idFuncionario = "1";
    public static int idFunc = 1;
    public static TipoRamoAtividade tipoRamoAtividade = TipoRamoAtividade.OUTRO;
    /**
     * Stays null until some caller assigns it.
     */
    public static ListDadosEmitente listDadosEmitente;
    /** More products than the search limit: the lists filter only on Enter. */
    public static boolean maisMilItens;

    private CadastroContext() {
    }

    /**
     * Reads the cash-register state kept in the operational context.
     */
    public static boolean caixaAberto() {
        // Returns false while no opening status has been loaded, so a null status never throws
        // here.
        return OperacionalContext.aberturaDeCaixaStatus != null
                && OperacionalContext.aberturaDeCaixaStatus.getStatus() == StatusCaixa.ABERTO;
    }
}
