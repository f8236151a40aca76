-- Movimento de estoque: uma entrada (funcao 1) com custo unitário em valor recalcula o custo médio
-- ponderado do saldo; um saldo negativo conta como zero. Toda alteração da quantidade do saldo
-- enfileira o produto no inventário multilojas (uma linha por produto, alterações repetidas se
-- fundem).

CREATE OR REPLACE FUNCTION fn_estoque_movimento() RETURNS trigger AS $$
BEGIN
    IF NEW.funcao = 1 THEN
        UPDATE tbl_controleestoque
           SET customedio = CASE WHEN NEW.valor IS NOT NULL AND coalesce(NEW.quantidade, 0) > 0
                                 THEN (greatest(coalesce(quantidade, 0), 0) * coalesce(customedio, 0)
                                       + NEW.quantidade * NEW.valor)
                                      / (greatest(coalesce(quantidade, 0), 0) + NEW.quantidade)
                                 ELSE customedio END,
               quantidade = coalesce(quantidade, 0) + coalesce(NEW.quantidade, 0)
         WHERE id_produto = NEW.id_produto;
    ELSIF NEW.funcao = 2 THEN
        UPDATE tbl_controleestoque SET quantidade = coalesce(quantidade, 0) - coalesce(NEW.quantidade, 0)
         WHERE id_produto = NEW.id_produto;
        IF NEW.id_lote IS NULL THEN
            SELECT id_lote INTO NEW.id_lote
              FROM tbl_lote
             WHERE id_produto = NEW.id_produto AND status = 1 AND quant > 0
             ORDER BY validade, id_lote
             LIMIT 1;
        END IF;
        IF NEW.id_lote IS NOT NULL THEN
            UPDATE tbl_lote SET quant = quant - coalesce(NEW.quantidade, 0)
             WHERE id_lote = NEW.id_lote AND status = 1;
        END IF;
    END IF;
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE FUNCTION fn_controleestoque_inventario() RETURNS trigger AS $$
BEGIN
    IF NEW.id_produto IS NOT NULL THEN
        INSERT INTO multi_inventario (id_produto, alterado_em)
        VALUES (NEW.id_produto, clock_timestamp())
        ON CONFLICT (id_produto)
        DO UPDATE SET alterado_em = EXCLUDED.alterado_em;
    END IF;
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER trg_controleestoque_inventario
    AFTER UPDATE OF quantidade ON tbl_controleestoque
    FOR EACH ROW WHEN (OLD.quantidade IS DISTINCT FROM NEW.quantidade)
    EXECUTE FUNCTION fn_controleestoque_inventario();

-- Valor do pedido excluído em dinheiro, como as demais colunas de valor.
ALTER TABLE tbl_faturamentodeletado ALTER COLUMN valorpedido TYPE numeric;

-- Produto que não é controlado nem vendido por lote, como o Novo produto grava.
ALTER TABLE tbl_produto ALTER COLUMN classesngpc SET DEFAULT 0;
ALTER TABLE tbl_produto ALTER COLUMN lote SET DEFAULT 0;

-- O dono do lease da sincronização de boletos é o UUID que o programa gera.
ALTER TABLE tbl_boleto_erp_sincronizacao ALTER COLUMN lease_dono TYPE uuid USING lease_dono::uuid;
