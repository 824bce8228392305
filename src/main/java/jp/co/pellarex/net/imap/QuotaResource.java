package jp.co.pellarex.net.imap;

/**
 * QUOTA の資源 (RFC 2087) 例: STORAGE 使用量 上限
 */
public class QuotaResource {
	public String name;
	public long usage;
	public long limit;

	public QuotaResource(String name, long usage, long limit) {
		this.name = name;
		this.usage = usage;
		this.limit = limit;
	}
}
