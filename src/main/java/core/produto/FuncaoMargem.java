/*
 * Converts between margin and price for a given cost using one of two methods, chosen by the
 * static METODO_MARGEM that every caller in the JVM shares. Under the same method, the two
 * conversions are inverses of each other. Missing, non-positive or otherwise unusable inputs yield
 * zero instead of an exception.
 */
package core.produto;

import java.math.BigDecimal;
import java.math.MathContext;

public class FuncaoMargem
{

    public static final int MARGEM_SOBRE_CUSTO = 0;
    public static final int MARGEM_SOBRE_PRECO_VENDA = 1;
    
    /**
     * Public and mutable, so configurarMetodo or a direct assignment changes the results for all
     * callers.
     */
    public static int METODO_MARGEM = MARGEM_SOBRE_CUSTO;
    
    public static int configurarMetodo(int novoMetodo)
    {
        // Any value other than 1 selects margin over cost.
        if (novoMetodo == MARGEM_SOBRE_PRECO_VENDA) 
        {
            METODO_MARGEM = MARGEM_SOBRE_PRECO_VENDA;
        }
        else 
        {
            METODO_MARGEM = MARGEM_SOBRE_CUSTO;
        }

        return METODO_MARGEM;
    }
    
    public static BigDecimal precoProdutoAtravesMargem(BigDecimal margem, BigDecimal custo)
    {
        if (margem == null || custo == null) 
        {
            return BigDecimal.ZERO;
        }

        // fórmula: preço = custo * (1 + margem)
        if (METODO_MARGEM == MARGEM_SOBRE_CUSTO) 
        {
            // For example, cost 10 and margin 0.3 give 13.0.
            return custo.multiply(BigDecimal.ONE.add(margem));
        }

        // fórmula alternativa preço = custo / (1 - margem)
        if (METODO_MARGEM == MARGEM_SOBRE_PRECO_VENDA) 
        {
            // For example, cost 10 and margin 0.2 give 10 / 0.8 = 12.5; a margin of exactly 1
            // would divide by zero.
            BigDecimal divisor = BigDecimal.ONE.subtract(margem);

            // evita divisão por zero
            if (divisor.compareTo(BigDecimal.ZERO) == 0) 
            {
                return BigDecimal.ZERO;
            }

            // precisão de 7 dígitos significativos
            return custo.divide(divisor, MathContext.DECIMAL32);
        }

        return BigDecimal.ZERO;
    }
    
    public static BigDecimal margemProdutoAtravesPrecoCusto(BigDecimal preco, BigDecimal custo) 
    {
        if (preco == null || preco.compareTo(BigDecimal.ZERO) <= 0) 
        {
            return BigDecimal.ZERO;
        }

        if (custo == null || custo.compareTo(BigDecimal.ZERO) <= 0) 
        {
            return BigDecimal.ZERO;
        }

        // fórmula: margem = (preço / custo) - 1
        if (METODO_MARGEM == MARGEM_SOBRE_CUSTO) 
        {
            // For example, price 13 and cost 10 give 0.3, which inverts the over-cost formula.
            return preco
                    .divide(custo, MathContext.DECIMAL32)
                    .subtract(BigDecimal.ONE);
        }

        // fórmula alternativa: margem = (preço - custo) / preço
        if (METODO_MARGEM == MARGEM_SOBRE_PRECO_VENDA) 
        {
            // For example, price 12.5 and cost 10 give 2.5 / 12.5 = 0.2.
            return preco
                    .subtract(custo)
                    .divide(preco, MathContext.DECIMAL32);
        }

        // Reached only when METODO_MARGEM holds a value other than the two constants.
        return BigDecimal.ZERO;
    }
    
    
}
