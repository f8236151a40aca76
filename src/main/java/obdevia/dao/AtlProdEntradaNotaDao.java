/*
 * Offers two standalone operations, each opening its own connection from ConexaoBD. The first
 * rejects a barcode already held by another product. The second rewrites a product's price and
 * registration fields and records a price adjustment, with the update and the audit insert
 * committed together. It takes no locks.
 */
package obdevia.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AtlProdEntradaNotaDao {

/**
 * Throws if any other product has exactly this barcode, with no trimming. When estatistica is "1"
 * the message is the plain one; any other value adds guidance about inactive products. Only the
 * first matching row is examined, and the method returns normally when there is none.
 */
public void verificaSeExisteCodigoBarraBD(int idProduto, String codigobarras)throws Exception{
        ConexaoBD c = new ConexaoBD();
        PreparedStatement ps;
        ResultSet rs;
        try (Connection cx = c.conexao_2) {

        ps = cx.prepareStatement("SELECT id_produto, estatistica FROM tbl_produto WHERE codigobarra = ? AND id_produto <> ?"); 
        ps.setString(1, codigobarras);
        ps.setInt(2, idProduto);
        rs = ps.executeQuery();
            if(rs.next()){
                if(rs.getString("estatistica").equals("1")){
                    throw new Exception("Já existe registro com o CÓDIGO DE BARRAS informado!");
                }else{
                    throw new Exception("Já existe registro com o CÓDIGO DE BARRAS informado!\n"
                       + "PRODUTO ESTÁ INATIVO\n"
                       + "Para ativar-lo novamente, vá no menu Cadastro/Produto/Produtos inativos");
                }
            }
        }
    }

/**
 * Reads the old price, quantity and cost before autocommit is turned off; the left join yields
 * null quantity and cost when no stock row exists, and those nulls go into the audit row. The
 * price is written and audited even when it did not change.
 */
public void atualizarCadastroProduto(int idProduto, int idFuncionario, String produto,
        String codigobarra, String codProduto, BigDecimal precoAtualizado)throws Exception{
    
    ConexaoBD conBD = new ConexaoBD();
    PreparedStatement ps;
    ResultSet rs;
    BigDecimal precoAntigo, quantidade, customedio;
    try (Connection cx = conBD.conexao_2) {

    ps = cx.prepareStatement("SELECT quantidade, customedio, preco FROM tbl_produto left join tbl_controleestoque on tbl_produto.id_produto = tbl_controleestoque.id_produto WHERE tbl_produto.id_produto = ?");
        ps.setInt(1, idProduto);
    rs = ps.executeQuery();
        rs.next();
    precoAntigo = rs.getBigDecimal("preco");
    quantidade = rs.getBigDecimal("quantidade");
    customedio = rs.getBigDecimal("customedio");
    // Autocommit is off only from here, so the update and the tbl_ajusteestoque insert commit or
    // fail together.
    cx.setAutoCommit(false);
    try {
    ps = cx.prepareStatement("UPDATE tbl_produto SET preco = ?, id_funcionario = ?, codigobarra = ?, codigofabricante = ?, grupoproduto = ?, atualizacao = now() WHERE id_produto = ?");
        ps.setBigDecimal(1, precoAtualizado);
        ps.setInt(2, idFuncionario);
        ps.setString(3, codigobarra);
        ps.setString(4, codProduto);
        ps.setString(5, produto);
        ps.setInt(6, idProduto);
        ps.execute();
    ps = cx.prepareStatement("INSERT INTO tbl_ajusteestoque (precovendai, precovenda, quantidadei,customedioi,id_produto,quantidade,customedio,id_usuario,status) VALUES (?,?,?,?,?,?,?,?,2)");
        ps.setBigDecimal(1, precoAntigo);
        ps.setBigDecimal(2, precoAtualizado);
        ps.setBigDecimal(3, quantidade);
        ps.setBigDecimal(4, customedio);
        ps.setInt(5, idProduto);
        ps.setBigDecimal(6, quantidade);
        ps.setBigDecimal(7, customedio);
        ps.setInt(8, idFuncionario);
        ps.execute();
        cx.commit();
    } catch (Exception e) {
        // Undoes both statements, then rethrows the original exception to the caller.
        cx.rollback();
        throw e;
    }
    }
    }
}
