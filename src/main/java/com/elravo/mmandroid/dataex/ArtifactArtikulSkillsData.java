/*
 * Loads "artifact_artikul_skills" rows, each giving a skill id and value for an artikul id. It
 * builds two indexes: a hashed index on artikul id, and a check index that compares skillId with a
 * given string.
 */
package com.elravo.mmandroid.dataex;

public class ArtifactArtikulSkillsData extends AbstractDatas.IntKeyStorageData
{    
	
	
    public int artikulId;
    public String skillId;
    public int value;

    public static class ArtifactArtikulSkillsStorage extends AbstractIntKeyStorage<ArtifactArtikulSkillsData>
    {
    	/**
    	 * These positions match the order in which the constructor builds the indexes: 0 is the
    	 * hashed artikul id and 1 is the skill check.
    	 */
    	public static final int INDEX_ARTIKUL_ID = 0;
    	public static final int INDEX_SKILL_ID = 1;
    	
    	private static ArtifactArtikulSkillsStorage _instance = null;
    	
    	public ArtifactArtikulSkillsStorage()
    	{
    		super("artifact_artikul_skills");
    		_instance = this;
    		indexes = new AbstractIndexes.IAbstractIndex[] {
    				new AbstractIndexes.HashedIntIndex<ArtifactArtikulSkillsData>() {
    					@Override
    					public Integer getIndexKey(ArtifactArtikulSkillsData object) {
    						return object.artikulId;
    					}
    				},
    				new AbstractIndexes.SimpleCheckStringIndex<ArtifactArtikulSkillsData>() {
    					@Override
    					public boolean check(ArtifactArtikulSkillsData object, String value) {
    						// An exact, case-sensitive comparison, which requires skillId to be
    						// non-null.
    						return object.skillId.equals(value);
    					}
    				}
    			};
    	}

    	@Override
    	protected ArtifactArtikulSkillsData fillData(NodeCursor cursor) throws Exception
    	{
    		ArtifactArtikulSkillsData obj = new ArtifactArtikulSkillsData();     		
    		obj.artikulId = cursor.getInt("artikul_id"); 		
    		obj.skillId =  cursor.getString("skill_id");
    		obj.value = cursor.getInt("value");
    		return obj;
    	}
    	
    	public static ArtifactArtikulSkillsStorage get()
    	{
    		return _instance;
    	}
    	
    }
}
