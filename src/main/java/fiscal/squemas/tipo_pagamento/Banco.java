/*
 * Holds a bank name that is fixed at construction. No check rejects null or empty names.
 */
package fiscal.squemas.tipo_pagamento;

/**
 * A bank registered for bank-transfer payments, by its name.
 */
public class Banco {

    private final String nomeBanco;

    public Banco(String nomeBanco) {
        this.nomeBanco = nomeBanco;
    }

    public String getNomeBanco() {
        return nomeBanco;
    }

}
