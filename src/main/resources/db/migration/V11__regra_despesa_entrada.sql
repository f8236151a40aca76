-- Regra da despesa da entrada de estoque (linha 507): 1, a que a tela de regra mostra quando a linha falta;
-- a entrada lê a mesma linha e lança a conta do fornecedor em CUSTO > FORNECEDOR.
INSERT INTO inf_versao (id_versao, versao, informacao, obs) VALUES (507, 1, '', '');
