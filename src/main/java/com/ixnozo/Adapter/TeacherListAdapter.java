package com.ixnozo.Adapter;

/**
 * Plain field holder for one teacher on a list page; counts, distance and the hasPhoto flag are
 * strings.
 */
public class TeacherListAdapter {
    public String recentSuccessCount; // 最近成功数
    public String teacherCode; // 老师Key
    public String sexId; // 性别ID
    public String sexName; // 性别名称
    public String hasPhoto; // 是否有照片(1:是，0:否)
    public String salary; // 薪水
    public String subjectName; // 教授辅导科目
    public String successCount; // 历史成功数
    public String positionName;
    public String publicTitle; // 个人描述
    public String urlOfPhoto; // 头像地址
    public String urlOfDefaultPhoto; // 默认头像地址
    public String fastBlockName; // 学段
    public String universityName; // 大学
    public String distance; // 距离
    public ToolbarBean [] listTag; // 标签列表
}
