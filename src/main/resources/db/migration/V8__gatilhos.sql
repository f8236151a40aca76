-- Gatilhos. Todo produto novo ganha sua linha de saldo em tbl_controleestoque, e cada movimento
-- de tbl_estoque soma (funcao 1, entrada) ou subtrai (funcao 2, saída) a quantidade no saldo.
-- Uma saída sem lote informado usa o lote ativo de validade mais próxima; a saída baixa a
-- quantidade do lote, e o movimento guarda esse lote em id_lote.

CREATE FUNCTION fn_controleestoque_novo_produto() RETURNS trigger AS $$
BEGIN
    INSERT INTO tbl_controleestoque (id_produto, quantidade, customedio)
    VALUES (NEW.id_produto, 0, 0);
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER trg_controleestoque_novo_produto
    AFTER INSERT ON tbl_produto
    FOR EACH ROW EXECUTE FUNCTION fn_controleestoque_novo_produto();

CREATE FUNCTION fn_estoque_movimento() RETURNS trigger AS $$
BEGIN
    IF NEW.funcao = 1 THEN
        UPDATE tbl_controleestoque SET quantidade = coalesce(quantidade, 0) + coalesce(NEW.quantidade, 0)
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

CREATE TRIGGER trg_estoque_movimento
    BEFORE INSERT ON tbl_estoque
    FOR EACH ROW EXECUTE FUNCTION fn_estoque_movimento();

-- Controle de alterações lido pela sincronização multilojas: cada inclusão ou alteração de
-- pedido, categoria ou saldo (e toda alteração de produto, no saldo dele) recebe o próximo número.

CREATE FUNCTION fn_pedido_controle() RETURNS trigger AS $$
BEGIN
    NEW.id_controle := nextval('tbl_pedido_id_controle_seq');
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER trg_pedido_controle
    BEFORE UPDATE ON tbl_pedido
    FOR EACH ROW EXECUTE FUNCTION fn_pedido_controle();

CREATE FUNCTION fn_categoria_controle() RETURNS trigger AS $$
BEGIN
    NEW.id_controle := nextval('tbl_categoria_id_controle_seq');
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER trg_categoria_controle
    BEFORE UPDATE ON tbl_categoria
    FOR EACH ROW EXECUTE FUNCTION fn_categoria_controle();

CREATE FUNCTION fn_controleestoque_controle() RETURNS trigger AS $$
BEGIN
    NEW.id_controle_produto := nextval('tbl_controleestoque_id_controle_produto_seq');
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER trg_controleestoque_controle
    BEFORE UPDATE ON tbl_controleestoque
    FOR EACH ROW EXECUTE FUNCTION fn_controleestoque_controle();

CREATE FUNCTION fn_produto_controle() RETURNS trigger AS $$
BEGIN
    UPDATE tbl_controleestoque SET id_produto = id_produto WHERE id_produto = NEW.id_produto;
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER trg_produto_controle
    AFTER UPDATE ON tbl_produto
    FOR EACH ROW EXECUTE FUNCTION fn_produto_controle();
