/*
 * JNA record for one terminal operation, with two 21-byte text fields read through
 * DadoSolicitado.texto up to their first zero byte.
 */
package br.com.velmeno.interop;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * Uma operação disponível no terminal: texto do menu e valor a enviar.
 */
@FieldOrder({"tipo", "texto", "valor"})
public class PWOperations extends Structure {

    public byte tipo;
    public byte[] texto = new byte[21];
    public byte[] valor = new byte[21];

    public String getTexto() {
        return DadoSolicitado.texto(texto, 0, texto.length);
    }

    public String getValor() {
        return DadoSolicitado.texto(valor, 0, valor.length);
    }
}
