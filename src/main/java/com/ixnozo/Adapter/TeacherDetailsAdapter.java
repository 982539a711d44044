/*
 * Field-only holder for a teacher's detail profile: identity, photo addresses, subject and salary,
 * schooling, teaching details, share texts, service numbers, contact, and a tag list of
 * ToolbarBean. Every field is a String except canViewContactInfo, which is a boolean, and listTag,
 * which is an array.
 */
package com.ixnozo.Adapter;

public class TeacherDetailsAdapter
{
	public String BLatLon;
	public String teacherCode; // 老师Key
	public String hasPhoto; // 是否有照片(1:是，0:否)
	public String recordName; // 用户名
	public String sex; // 性别
	public String salary; // 薪水
	public String subjectName; // 教授辅导科目
	public String urlOfPhoto; // 头像地址
	public String urlOfDefaultPhoto; // 默认头像地址
	public String viewedCount; // 被浏览的次数
	public String favoriteExists; // 是否设置为关注(0:否，1:是)
	public String SelfEvaluation;
	public String universityName;
	public String shareTitle; // 分享的标题
	public String urlOfLargePhoto;
	public String lastLoginDate;
	public String shareContent;
	public String shareLogoUrl;
	public String shareTargetUrl;
	public String fastBlockName;
	public String seniorSchoolName;
	public String teachingAge;
	public String positionName;
	public String birthPlace;
	public String birthYear;
	public String successCount;
	public String teachingLanguages;
	public String tagNames;
	public String speciality;
	public String serviceMode;
	public String teachingStyle;
	public String serviceMobile;
	public String servicePhone;
	public String contact; // 联系方式
	public boolean canViewContactInfo; // 是否显示联系方式
    public ToolbarBean [] listTag; // 标签列表
}
