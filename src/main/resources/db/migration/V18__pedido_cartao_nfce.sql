-- Cartões com que o PDV faturou o pedido, um por cartão, com a coluna de pagamento de tbl_pedido
-- (forma), a bandeira (id_tband de inf_tband), a autorização e o CNPJ da maquininha que a NFC-e do
-- pedido leva no grupo card.
CREATE TABLE tbl_pedidocartao (
    id_pedidocartao serial PRIMARY KEY,
    id_pedido integer,
    forma text,
    valor numeric,
    tband text,
    caut text,
    cnpj text
);
