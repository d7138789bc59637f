/*
 * Resolves a translation type and an id to a display name by checking three places in turn: the
 * caller's map, Redis, then the database through the type's TranslationService. The config for
 * each type is looked up in translationConfigs. On a miss it is fetched as a Spring bean of that
 * name and kept in that map. Both setters must run before translateIdToName is called.
 */
package com.evberia.base.translate;

import com.evberia.base.dict.util.ApplicationContextUtil;
import com.evberia.translate.TranslationService;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.data.redis.core.RedisTemplate;

public class TranslationManage {
	private static final Logger log = LoggerFactory.getLogger(TranslationManage.class);
	private RedisTemplate<String, String> redisTemplate;
	// set 转译类型和转译接口实现类的对应关系
	private Map<String, TranslationConfig> translationConfigs;

	/**
	 * Returns an empty string when no bean exists for the type or when the database lookup throws,
	 * and caches nothing in either case. tranMap must be non-null and mutable.
	 */
	public String translateIdToName(String translationType, String id, Map<String, String> tranMap) {
		TranslationConfig config = translationConfigs.get(translationType);
		if (config == null) {// 表示第一次翻译
			try {
				config = (TranslationConfig) ApplicationContextUtil.getBean(translationType);
			} catch (NoSuchBeanDefinitionException e) {
				config = null;
			}
			if (config == null) {
				log.error("转译类型：{} 对应的接口不存在，请检查配置文件！", translationType);
				return "";
			}
			synchronized (translationConfigs) {
				translationConfigs.put(translationType, config);
			}
		}
		String name = null;
		// The key is prefix, delimiter, optional paraType plus delimiter, then id. For example,
		// prefix "dept", delimiter ":", paraType "T" and id "42" give "dept:T:42", or "dept:42"
		// when paraType is blank.
		StringBuilder stb = new StringBuilder(config.getPrefix());
		stb.append(config.getDelimiter());
		if (StringUtils.isNotBlank(config.getParaType())) {
			stb.append(config.getParaType());
			stb.append(config.getDelimiter());
		}
		stb.append(id);
		Object obj = tranMap.get(stb.toString());
		if (obj == null) {
			obj = redisTemplate.boundValueOps(stb.toString()).get();
			if (obj == null) {
				TranslationService service = null;
				try {
					service = config.getTranslationService();
					name = service.selectNameFromDb(id, config.getParaType());
				} catch (Exception e) {
					log.error("从数据库中查询缓存出错！请检查参数： 查询数据库的接口：{}\r\n reids前缀：{}\r\n paraType={}\r\n redisTimeOut={}",
							service == null ? null : service.getClass(), config.getPrefix(), config.getParaType(),
							config.getRedisTimeOut(), e);
					return "";
				}
				// A null or blank name is stored as "" so the Redis entry exists and the database
				// is not queried again until it expires after redisTimeOut minutes.
				if (StringUtils.isBlank(name)) {
					name = "";
				}
				redisTemplate.boundValueOps(stb.toString()).set(name, config.getRedisTimeOut(), TimeUnit.MINUTES);
			} else {
				name = obj.toString();
			}
			// Filled after a Redis or database hit so later calls sharing this map skip Redis.
			tranMap.put(stb.toString(), name);
		} else {
			name = obj.toString();
		}
		return name;
	}

	public void setRedisTemplate(RedisTemplate<String, String> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	public void setTranslationConfigs(Map<String, TranslationConfig> translationConfigs) {
		this.translationConfigs = translationConfigs;
	}
}
